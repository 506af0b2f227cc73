package org.valtebex.warning.setting;

import org.valtebex.Bean.User_Info;

public interface SettingFragmentView {
    void initdata(User_Info User_Info);
    void initdataFailed(String error_msg);
    void TokenError();
    void getReadSuccessed(int num);

    void needUpdate(String apkUrl, String i_force, String i_ver);
}
