package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1581176260_3f0aab3f79 {
    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();

        String goolink = res.getString(R.string.Googleplay_1581176260_3f0aab3f79_sublink);


        if (IntentHelper.isAmazonStore()) {
            String amazonsublink = IntentHelper.getAmazonSublink(goolink);
            if (amazonsublink.length() > 0) {
                String amazonappurl = "amzn://apps/" + amazonsublink;
                String amazonweburl = "http://www.amazon.com/gp/mas/dl/" + amazonsublink;
                IntentHelper.launchUrl(context, amazonappurl, amazonweburl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isOtherStore()) {
            String samsungsublink = IntentHelper.getOtherStoreLink(context, goolink);
            // A null or empty link from the other store does nothing, with no toast.
            if (samsungsublink != null && !samsungsublink.equals("")) {
                IntentHelper.launchUrl(context, samsungsublink, samsungsublink);
            }
        } else {
            String appurl = "market://" + goolink;
            String weburl;
            if (goolink.startsWith("details?") || goolink.startsWith("developer?")) {
                weburl = "http://play.google.com/store/apps/" + goolink;
            } else if (goolink.startsWith("dev?")) {
                weburl = "https://play.google.com/store/apps/" + goolink;
            } else {
                weburl = "http://play.google.com/store/" + goolink;
            }

            IntentHelper.launchUrl(context, appurl, weburl);
        }
    }
}
