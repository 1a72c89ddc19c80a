/*
 * Holds process-wide configuration as static fields that other classes read directly. initParams
 * fills the URL, storage and display fields from the app's string resources. The payment type
 * codes and screen type are fixed defaults. initParams must run before the resource-backed fields
 * are read, because until then they are null.
 */
package platform.datatracking;

import android.app.Activity;

public class CAConstants {
    public static final boolean FULL_SCREEN = true;

    public static String CA_game_name;

    public static String Agent="None";
    public static String Channel="None";
    public static String URL_listenCrash;
      public static String URL_Realname_gameId;
    public static String[] URL_log_common;
    public static String[] URL_log_active;
    public static String DIR_data;
    public static String FILE_data_acc;
    public static String PAY_Alpha;
    public static  int  PAY_TYPE_ALIPAY_CODE= 1;
    public static  int  PAY_TYPE_WEIXIN= 3;
    public static  int  PAY_TYPE_CARDPAY= 4;
    public static  int  PAY_TYPE_UnionPay= 5;
    public static final int PAY_TYPE_ALIPAY=2;
    public static  int CURRENT_SCREEN_TYPE= 1;
    public static  String URL_Pay_wxh5_Referer;

    /**
     * Looks up a resource by name and type in the activity's own package. An unknown name yields
     * id 0, for which Resources.getString throws Resources.NotFoundException.
     */
    public static String getString(Activity context,String key,String type) {
        return context.getString(context.getResources().getIdentifier(key,type, context.getPackageName()));
    }

    public static void initParams(Activity activity) {
        try {
            URL_listenCrash=getString(activity,"URL_listenCrash","string");
            // The resource holds a comma-separated list of base URLs. split always returns at
            // least one element, so callers can rely on index 0 existing once this line has run.
            URL_log_common = getString(activity,"URL_log_common","string").split(",");
            DIR_data=getString(activity,"DIR_data","string");
            FILE_data_acc=getString(activity,"FILE_data_acc","string");
            PAY_Alpha=getString(activity,"pay_bg_alpha","string");
            URL_log_common = getString(activity,"URL_log_common","string").split(",");
            URL_log_active = getString(activity,"URL_log_active","string").split(",");
            URL_Pay_wxh5_Referer = getString(activity,"URL_Pay_wxh5_Referer","string");
            CA_game_name = "《"+getString(activity,"app_name_cn","string")+"》";
            URL_Realname_gameId = getString(activity,"URL_Realname_gameId","string");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
