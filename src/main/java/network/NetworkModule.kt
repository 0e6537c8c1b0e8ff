package network

import android.content.Context
import android.preference.PreferenceManager
import com.renlalio.trident.app.services.sendTroubleshootingDataService.OneStepApi
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the clients of the servers the services talk to. */
class NetworkModule {

    /** The troubleshooting upload server's client, with the base URL the setting gives. */
    fun oneStepApi(context: Context): OneStepApi =
        Retrofit.Builder()
            .baseUrl(PreferenceManager.getDefaultSharedPreferences(context).getString(ONE_STEP_SERVER_URL_SETTING, null)!!)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OneStepApi::class.java)

    companion object {
        /** Setting that holds the troubleshooting upload server's base URL. */
        const val ONE_STEP_SERVER_URL_SETTING = "one_step_server_url"
    }
}
