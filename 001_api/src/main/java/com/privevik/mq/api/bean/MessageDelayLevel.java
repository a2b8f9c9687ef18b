/*
 * Named delay levels, each holding a delay in seconds from 1 second to 2 hours, plus DELAY_AUTO
 * holding -1. valueOf() returns that number, and the static valueOf(int) maps a number back to its
 * constant by exact match, so only the listed values succeed.
 */
package com.privevik.mq.api.bean;

/**
 * 消息延时级别
 *
 */
public enum MessageDelayLevel {
    /**
     * 自动延时
     */
    DELAY_AUTO(-1),
    /**
     * 1秒延时
     */
    DELAY_ONE_SECOND(1),
    /**
     * 5秒延时
     */
    DELAY_FIVE_SECOND(5),
    /**
     * 10秒延时
     */
    DELAY_TEN_SECOND(10),
    /**
     * 30秒延时
     */
    DELAY_THIRTY_SECOND(30),
    /**
     * 1分钟延时
     */
    DELAY_ONE_MINUTE(60),
    /**
     * 2分钟延时
     */
    DELAY_TWO_MINUTE(2* 60),
    /**
     * 3分钟延时
     */
    DELAY_THREE_MINUTE(3* 60),
    /**
     * 4分钟延时
     */
    DELAY_FOUR_MINUTE(4* 60),
    /**
     * 5分钟延时
     */
    DELAY_FIVE_MINUTE(5* 60),
    /**
     * 6分钟延时
     */
    DELAY_SIX_MINUTE(6* 60),
    /**
     * 7分钟延时
     */
    DELAY_SEVEN_MINUTE(7* 60),
    /**
     * 8分钟延时
     */
    DELAY_EIGHT_MINUTE(8* 60),
    /**
     * 9分钟延时
     */
    DELAY_NINE_MINUTE(9* 60),
    /**
     * 10分钟延时
     */
    DELAY_TEN_MINUTE(10* 60),
    /**
     * 20分钟延时
     */
    DELAY_TWENTY_MINUTE(20* 60),
    /**
     * 30分钟延时
     */
    DELAY_THIRTY_MINUTE(30* 60),
    /**
     * 1小时延时
     */
    DELAY_ONE_HOUR(60*60),
    /**
     * 2小时延时
     */
    DELAY_TWO_HOUR(2*60*60);

    /**
     * Seconds for the level, or -1 for DELAY_AUTO; fixed per constant.
     */
    private final int value;

    MessageDelayLevel(int v) {
        value = v;
    }

    /**
     * Instance method, separate from the static valueOf(int) and from the enum's built-in
     * valueOf(String).
     */
    public int valueOf() {
        return value;
    }

    /**
     * Example: 120 returns DELAY_TWO_MINUTE, while 90 or 0 fall through to the default and return
     * null, so callers must check the result.
     */
    public static MessageDelayLevel valueOf(int v) {
        switch (v) {
            case -1 : return DELAY_AUTO;
            case 1 : return DELAY_ONE_SECOND;
            case 5 : return DELAY_FIVE_SECOND;
            case 10 : return DELAY_TEN_SECOND;
            case 30 : return DELAY_THIRTY_SECOND;
            case 60 : return DELAY_ONE_MINUTE;
            case 2*60 : return DELAY_TWO_MINUTE;
            case 3*60 : return DELAY_THREE_MINUTE;
            case 4*60 : return DELAY_FOUR_MINUTE;
            case 5*60 : return DELAY_FIVE_MINUTE;
            case 6*60 : return DELAY_SIX_MINUTE;
            case 7*60 : return DELAY_SEVEN_MINUTE;
            case 8*60 : return DELAY_EIGHT_MINUTE;
            case 9*60 : return DELAY_NINE_MINUTE;
            case 10*60 : return DELAY_TEN_MINUTE;
            case 20*60 : return DELAY_TWENTY_MINUTE;
            case 30*60 : return DELAY_THIRTY_MINUTE;
            case 60*60 : return DELAY_ONE_HOUR;
            case 2*60*60 : return DELAY_TWO_HOUR;
            // Any value not listed, including 0 and negatives other than -1, gives null rather
            // than an exception.
            default: return null;
        }
    }
}
