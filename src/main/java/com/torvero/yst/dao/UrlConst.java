/*
 * Holds the fixed endpoint addresses used by the DAOs: the mobile API, the works section, the
 * robot service, the chat host and the search service. Works endpoints are built by appending
 * paths to BASE_WORKS_URL.
 */
package com.torvero.yst.dao;

/**
 * 接口地址
 */
public class UrlConst {
    /**
     * 默认 url API
     */
    public static final String BASE_URL = "http://api.svc.example/mobileapi.php";

    /************************************* 创新创意  url  ***************************************************/

    public static final String BASE_WORKS_URL = "http://t.svc.example/yst2/index.php/Works";

    /**
     * 机器人地址
     */
    public static final String ROBOT_ASK = "http://robot.svc.example/?m=ask&c=robot";

    public static final String ROBOT_CORRELATION = "http://robot.svc.example/?m=correlation";

    /**
     * A bare host name with no scheme or path, unlike the other entries.
     */
    public static final String OPEN_FIRE_URL = "chat.svc.example";

    //培训中心搜索 (system property yst.sphinx.url overrides the address)
    public static final String ROBOT_SEARCH = System.getProperty("yst.sphinx.url", "http://203.0.113.25/sphinx_api.php");
    //登陆
    public static final String LOGIN_KCXP = System.getProperty("yst.sphinx.url", "http://203.0.113.25/sphinx_api.php");
    /**
     * 创新创意 发布
     */
    public static final String ADD_WORKS = BASE_WORKS_URL + "/add_works";

    /**
     * 创新创意 列表
     */
    public static final String GET_WORKS_LIST = BASE_WORKS_URL + "/get_works_list";

    /**
     * 创新创意 提交评论
     */
    public static final String ADD_REPLY = BASE_WORKS_URL + "/add_reply";

    /**
     * 提交图片url
     */
    public static final String POST_IMG = BASE_URL;

    /**
     * 获取最新的消息
     */
    public static final String GET_NEW_MSG = BASE_WORKS_URL + "/get_new_message";

    /**
     * 点赞
     */
    public static final String ADD_STAR_WORKS = BASE_WORKS_URL + "/add_star_works";
}
