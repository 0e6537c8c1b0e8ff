// Stand-in for the logger interface of the credential-transfer receiver library (not served):
// the library writes its steps through the logger the app registers.
package logging

interface Logger {
    fun debug(message: String)
}
