package org.valtebex.warning.Main;

public interface MainView {
    void needUpdate(String downloadUrl, String isforce,String versionName);
    void LoginFailed();
    void getReadSuccessed(int num);

}
