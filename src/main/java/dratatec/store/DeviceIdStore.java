package dratatec.store;

import java.util.Random;

/**
 * The installation's own values, kept apart from the settings: the installation ID (DevID), made
 * once, and the pairing code (PC) and password (PCPW) of the website account.
 */
public class DeviceIdStore {
    private Config common=new Config("Prefs");

    public DeviceIdStore() {
        if (getDeviceId().length() == 0) {
            setCommon("DevID",Integer.toString(10000000+new Random().nextInt(90000000)));
        }
    }

    public String getCommon(String key) {
        return common.getValue("Common",key);
    }

    public void setCommon(String key, String value) {
        common.setValue("Common",key,value);
    }

    public String getDeviceId() {
        return getCommon("DevID");
    }
}
