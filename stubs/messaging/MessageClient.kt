// Stand-in for the messaging client of the credential-transfer receiver library (not served).
package messaging

class MessageClient
