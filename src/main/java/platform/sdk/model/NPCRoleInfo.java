/*
 * Keeps one game role's state, updated piecemeal by three Object[] setters: setCreatRole on role
 * creation, setLevelUp for the level, and setSubmitRoleInfo for a full snapshot. Each setter
 * overwrites only the fields its layout carries, so the rest keep earlier values. Numeric slots go
 * through Integer.parseInt with no catch, so a non-numeric or null value throws
 * NumberFormatException to the caller.
 */
package platform.sdk.model;

public class NPCRoleInfo {
    private String acc_name;
    private String uid;
    private String role_id;
    private String role_name;
    private String server_id;
    private String server_name;
    private String role_balance;
    private int role_vip;
    private int role_level;
    private String role_club;
    /**
     * Starts as "0" and is reset to "0" on role creation; only a submit with at least 12 slots
     * replaces it.
     */
    private String power = "0";
    private String role_creatRoleTime;

    public NPCRoleInfo() {
    }

    public String getAccName() {
        return this.acc_name;
    }

    public String getBalance() {
        return this.role_balance;
    }

    public String getCreatRoleTime() {
        return this.role_creatRoleTime;
    }

    public String getPower() {
        return this.power;
    }

    public String getRoleClub() {
        return this.role_club;
    }

    public String getRoleId() {
        return this.role_id;
    }

    public int getRoleLevel() {
        return this.role_level;
    }

    public String getRoleName() {
        return this.role_name;
    }

    public int getRoleVip() {
        return this.role_vip;
    }

    public String getServerID() {
        return this.server_id;
    }

    public String getServerName() {
        return this.server_name;
    }

    public void setCreatRole(Object[] args) {
        if(args.length < 1) {
            return;
        } else {
            this.uid = String.valueOf(args[0]);
            this.role_id = String.valueOf(args[1]);
            this.role_name = String.valueOf(args[2]);
            this.server_id = String.valueOf(args[3]);
            // Power restarts at "0" for a new role, even if an earlier role had a submitted value.
            this.power = "0";
            return;
        }
    }

    public void setLevelUp(Object[] args) {
        if(args.length < 1) {
            return;
        } else {
            this.role_level = Integer.parseInt(String.valueOf(args[0]));
            return;
        }
    }

    public void setRoleName(String name) {
        this.role_name = name;
    }

    public void setSubmitRoleInfo(Object[] args) {
        if(args.length < 11) {
            return;
        } else {
            this.role_id = String.valueOf(args[0]);
            this.role_name = String.valueOf(args[1]);
            // args[2] + "" turns null into "null", so parseInt throws rather than defaulting; 35
            // or "35" both give level 35.
            this.role_level = Integer.parseInt(args[2] + "");
            this.server_id = String.valueOf(args[3]);
            this.server_name = String.valueOf(args[4]);
            this.role_club = String.valueOf(args[5]);
            // Slot 6 is skipped, and slot 7 is the balance.
            this.role_balance = String.valueOf(args[7]);
            this.acc_name = String.valueOf(args[8]);
            this.role_vip = Integer.parseInt(args[9] + "");
            this.role_creatRoleTime = String.valueOf(args[10]);
            if(args.length >= 12) {
                this.power = String.valueOf(args[11]);
            }

            return;
        }
    }
}
