/*
 * Holds the app's version labels, the value sent as the "ccserm" request parameter and the server
 * endpoint URLs. Each endpoint is built at compile time by appending an API path to URL_HEAD, so
 * changing URL_HEAD moves every endpoint together. Some names share a path: FollowAlert and
 * FocusAlert point at the same URL, and CHANGEMOBILE and Change_Phone point at the same URL. The
 * constants are strings, so callers compare them with equals and send them as form values. The
 * Chinese comments name the feature each endpoint serves.
 */
package org.valtebex.Utils;

/**
 * 常量类
 */
public class ConstantValues {

    /**
     * The version labels hold the strings "1" to "5", not numbers, so a comparison against a
     * number or a numeric parse is needed before any ordering check.
     */
    public static final String VERSON = "1";

    /**
     * Second version label, the string "2".
     */
    public static final String VERSON_TWO = "2";

    /**
     * Third version label, the string "3".
     */
    public static final String VERSON_THREE = "3";

    /**
     * Fourth version label, the string "4".
     */
    public static final String VERSON_FOUR = "4";

    /**
     * Fifth version label; it holds the same string as UPDATA below.
     */
    public static final String VERSON_FIVE = "5";

    /**
     * Holds "5", the same value as VERSON_FIVE, so an equals check against either constant matches
     * the other.
     */
    public static final String UPDATA = "5";

    /**
     * Sent under the "ccserm" form key, as CCSERConfig.tuichu does next to the token pair.
     */
    public static final String CCSERM = "YOUR_CCSERM_KEY";
    //链接头
    public static final String URL_HEAD = "https://app.service.example/";
    //资讯列表
    public static final String NewsList = URL_HEAD + "Api/News/newsList";
    //注册
    public static final String REGISTER = URL_HEAD + "Api/Versionport/userRegister";
    //登陆
    public static final String USER_LOGIN = URL_HEAD + "Api/Versionport/userLogin";
    //完善信息
    public static final String USER_SET = URL_HEAD + "Api/Userinfo/userSet";
    //获取code
    public static final String GET_CODE = URL_HEAD + "Api/Public/getCode";
    //获取用户定位
    public static final String USER_LANLON = URL_HEAD + "Api/Userinfo/userLonLat";
    //获取用户详细信息
    public static final String USER_INFO = URL_HEAD + "Api/Userinfo/userMessage";

    //修改密码
    public static final String FIND_PWD = URL_HEAD + "Api/Versionport/userfind";
    //修改手机号
    public static final String REVISEMOBILE = URL_HEAD + "Api/Versionport/reviseMobile";
    // 修改预警
    public static final String ChangeAlert = URL_HEAD + "Api/Warning/alterwarning";
    // 关闭预警
    public static final String CloseAlert = URL_HEAD + "Api/Warning/closewarning";
    //关注寻人
    public static final String FollowFind = URL_HEAD + "Api/Versionport/focusWarningseek";
    //获取所有预警列表
    public static final String AllAlertList = URL_HEAD + "Api/Warning/warningList";
    //预警详情
    public static final String AlertDetil = URL_HEAD + "Api/Warning/singleWarning";
    //关注预警
    public static final String FollowAlert = URL_HEAD+"Api/Warning/focusWarning";
    // 关注预警
    public static final String FocusAlert = URL_HEAD+"Api/Warning/focusWarning";
    // 我的关注预警
    public static final String MyFocusWarnList = URL_HEAD+"Api/Warning/focusWarningList";
    // 我发送的预警
    public static final String MySendAlert = URL_HEAD + "Api/Warning/myWarning";
    // 回复预警
    public static final String ReplyAlert = URL_HEAD + "Api/Versionport/warningReplyWarning";
    //个人回复预警
    public static final String USERCLUE = URL_HEAD + "Api/Versionport/personage_warning_reply";
    //回复什么预警列表
    public static final String AlertClue = URL_HEAD + "Api/Warning/replyWlist";
    //回复个人信息完善
    public static final String USERPERSONAL = URL_HEAD + "Api/Versionport/userpersonal";
    //收到什么求助
    public static final String MyWarnList = URL_HEAD + "Api/Warning/myRWarningList";
    // 发送预警信息
    public static final String SendAlert = URL_HEAD + "Api/Versionport/familyChildmessage";
    // 法定监护人
    public static final String GetProtecter = URL_HEAD + "Api/Versionport/guardians";
    // 获取子女列表
    public static final String ChildrenList = URL_HEAD + "Api/Family/chldList";
    // 获取子女信息
    public static final String ChildrenDetial = URL_HEAD + "Api/Family/chldMessage";
    //邀请监护
    public static final String ToCustody = URL_HEAD + "Api/Family/isInviteY";
    //移交监护
    public static final String MoveCustody = URL_HEAD + "Api/Family/moveCustody";
    //取消监护
    public static final String DelCustody = URL_HEAD + "Api/Family/delCustody";
    //删除子女
    public static final String DeleteChildren = URL_HEAD + "Api/Family/delChld";
    //公司地址
    public static final String ADDRESS = URL_HEAD + "Api/Userinfo/address";
    //联系我们
    public static final String COMPANYINFO = URL_HEAD + "Api/SystemInfo/contactUs";
    //获取微信、QQ
    public static final String BOUNDTHREE = URL_HEAD + "Api/Versionport/boundThree";
    //获取手机
    public static final String BOUNDMOBILE = URL_HEAD + "Api/Versionport/boundMobile";
    //更改手机号，第三方号码
    public static final String CHANGEMOBILE = URL_HEAD + "Api/Userinfo/revisemobile";
    //解除绑定
    public static final String RELIEVEBOUND = URL_HEAD + "Api/Versionport/relieveBound";
    //更新
    public static final String UPDATE = URL_HEAD + "Api/Update/channelUpdate";
    //走失儿童首页
    public static final String MISSCHILD = URL_HEAD + "Api/Versionport/warningShouye";
    //寻获立刻列表
    public static final String HAVEFIND = URL_HEAD + "Api/Versionport/missingSucceed";
    //寻获立刻列表详情
    public static final String HAVEFINDDETIAL = URL_HEAD + "Api/Versionport/missingSingle";
    //消息列表
    public static final String MESSAGELIST = URL_HEAD + "Api/message/messageList"; //消息列表
    //消息标记
    public static final String BIAOJI = URL_HEAD + "Api/message/messageRead"; //消息标记
    //小铃铛
    public static final String MESSAGESUM = URL_HEAD + "Api/message/messageSum"; //小铃铛
    //清空
    public static final String MESSAGEClEAR = URL_HEAD + "Api/message/messageEmpty"; //清空
    // 子女成功找回数
    public static final String SUCCEEDCHILD = URL_HEAD + "Api/Versionport/succeedChild";
    //身份验证
    public static final String ID_APPROVW = URL_HEAD + "Api/Userinfo/idApprove";
    //更换用户
    public static final String CHANGE_USER = URL_HEAD + "Api/Versionport/userAlterUserm";
    //团队信息维护上传
    public static final String CHANGETEAM = URL_HEAD + "Api/Versionport/tissueUp";
    //解散团队
    public static final String DISBANGTEAM = URL_HEAD + "Api/Versionport/tissueDel";
    //创建团队
    public static final String CREATTEAM = URL_HEAD + "Api/Versionport/tissueAdd";
    //申请团队
    public static final String JOINTEAM = URL_HEAD + "Api/Versionport/tissueMemberAdd";
    //申请状态
    public static final String MEMBERAPPLY = URL_HEAD + "Api/Versionport/tissueMemberTy";
    //团队成员
    public static final String GETTEAMMEMBER = URL_HEAD + "Api/Versionport/tissueMemberIsNum";
    //查询eID认证状态
    public static final String EidAuthStatus = URL_HEAD + "Api/Userinfo/queryEidAuthStatus";
    //被邀请人列表
    public static final String TISSUEMEMBER = URL_HEAD + "Api/Versionport/tissueMemberJiaruList";
    //删除团队成员
    public static final String MEMBERDEL = URL_HEAD + "Api/Versionport/tissueMemberDel";
    //踢出团队
    public static final String TICHU = URL_HEAD + "Api/Versionport/tissueMemberTichu";
    //修改手机号
    public static final String Change_Phone = URL_HEAD + "Api/Userinfo/revisemobile";
    //搜索战队
    public static final String SERACHTEAM = URL_HEAD + "Api/Versionport/soTissue";
    //本周战队
    public static final String GETMYTEAM = URL_HEAD + "Api/Versionport/tissueMemberIsList";
    //个人积分排行榜
    public static final String INTEGRALRANK = URL_HEAD + "Api/Versionport/integralRank";
    //参与狗仔打探经费
    public static final String DOTFLOWER = URL_HEAD + "Api/Versionport/guardian_dotflo";
    //双线手机扫码识别身份接口
    public static final String ID_BY_SCAN = URL_HEAD + "Api/Eid/EID0202003";
    //双线手机NFC识别身份接口
    public static final String ID_BY_NFC = URL_HEAD + "Api/Eid/EID0201002";
    //双线手机获取签名原文接口
    public static final String GETSIGNCMD = URL_HEAD + "Api/Userinfo/eIDSignRequest";
    //双线手机电子签名验证
    public static final String SIGNVERTIFY = URL_HEAD + "Api/Userinfo/eIDSignVerify";
    //机构检举
    public static final String INSTREPORT = URL_HEAD + "Three/Htmlapi/instReport";
    //获取服务器时间戳
    public static final String GET_TIME = URL_HEAD + "Api/Userinfo/gettime";



}
