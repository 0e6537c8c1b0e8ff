// Stand-in for the Braze marketing SDK's manager (in-app messages, user tracking). The marketing
// service is not rebuilt here; this plain stand-in only lets the app's calls run.
package braze

import android.content.Context

class BrazeManager(val context: Context)
