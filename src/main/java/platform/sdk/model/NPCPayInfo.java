/*
 * Holds one payment order's fields, filled by setPayInfo from a positional Object[] and then read
 * back through the getters. String fields start empty rather than null, except server_name,
 * payToken, account_name and role_level, which no shown code assigns, so their getters return
 * null. setPayInfo also writes the pay URL into the shared Platform._this instance, so one call
 * changes state beyond this object.
 */
package platform.sdk.model;

import platform.Platform;

public class NPCPayInfo {
    private String order_id = "";
    private String productid = "";
    private String role_id = "";
    private String role_name = "";
    private String server_id = "";
    private String server_name;
    private String model = "";
    private String appid = "";
    private String version = "";
    private String des = "";
    private String agent = "";
    private String channel = "";
    private int price;
    private int count;
    private String payToken;
    private String extra = "";
    private String account_name;
    private String role_level;

    public NPCPayInfo() {
    }

    public String getAccountName() {
        return this.account_name;
    }

    public String getAgent() {
        return this.agent;
    }

    public String getAppid() {
        return this.appid;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getDes() {
        return this.des;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getModel() {
        return this.model;
    }

    public String getOrderId() {
        return this.order_id;
    }

    public int getPrice() {
        return this.price;
    }

    public String getProductid() {
        return this.productid;
    }

    public String getRoleId() {
        return this.role_id;
    }

    public String getRoleName() {
        return this.role_name;
    }

    public String getServerID() {
        return this.server_id;
    }

    public String getServerName() {
        return this.server_name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getpayToken() {
        return this.payToken;
    }

    /**
     * Reads a fixed slot layout: slots 0 to 9 as strings, 11 as price, 13 as count, 15 as order id
     * and 16 as extra, skipping slots 10, 12 and 14. Fewer than 17 slots returns false with
     * nothing changed. Any exception, such as a non-numeric price, also returns false, but fields
     * assigned before it keep their new values.
     */
    public boolean setPayInfo(Object[] args) {
        try {
            if(args.length < 17) {
                return false;
            }

            this.appid = String.valueOf(args[0]);
            this.version = String.valueOf(args[1]);
            this.model = String.valueOf(args[2]);
            this.server_id = String.valueOf(args[3]);
            this.role_id = String.valueOf(args[4]);
            this.role_name = String.valueOf(args[5]);
            this.des = String.valueOf(args[6]);
            this.productid = String.valueOf(args[7]);
            this.agent = String.valueOf(args[8]);
            this.channel = String.valueOf(args[9]);
            // String.valueOf turns a null slot into "null", which parseInt rejects; args[11] given
            // as 600 or "600" both give price 600.
            this.price = Integer.parseInt(String.valueOf(args[11]));
            this.count = Integer.parseInt(String.valueOf(args[13]));
            this.order_id = String.valueOf(args[15]);
            this.extra = String.valueOf(args[16]);

            // Slot 19 is optional, and slots 17 and 18 are never read.
            if(args.length >= 20) {
                Platform._this.payUrl = String.valueOf(args[19]);
            }

            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void setRoleName(String name) {
        this.role_name = name;
    }
}
