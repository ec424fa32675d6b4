/*
 * Reads an email address, subject and body from string resources through the application context
 * and hands them, with the caller's own context, to IntentHelper.sendEmail.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.content.res.Resources;

public class Email_1581176384_d551576eef {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        IntentHelper.sendEmail(context,
                res.getString(R.string.Email_1581176384_d551576eef_address),
                res.getString(R.string.Email_1581176384_d551576eef_subject),
                res.getString(R.string.Email_1581176384_d551576eef_text));
    }
}
