package cn.com.syretix.anyscope.other;

/** Keeps what the device's GETINFO reply said about its power and kind. */
public class PowerManage {
    private static final PowerManage powerManage = new PowerManage();
    private boolean newDevice;
    private String powerValue;

    public static PowerManage getPowerMange() {
        return powerManage;
    }

    public void setNewDevice(boolean newDevice) {
        this.newDevice = newDevice;
    }

    public void setPowerValue(String powerValue) {
        this.powerValue = powerValue;
    }

    public String getPowerValue() {
        return powerValue;
    }
}
