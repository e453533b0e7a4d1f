/*
 * Shared integer codes for the services: commands routed through the cmd intent extra, and bit
 * flags that select cache kinds. The command codes are distinct values, so one int extra can name
 * exactly one action. CMD_NONE is the default that services pass to getIntExtra, and in
 * ReadMarkService it falls through to the branch that does nothing.
 */
package com.talderex.daily.service;

public interface ServiceConstants {
    /**
     * 缓存一周的数据，7*24*60*60*1000
     */
    public static final long CACHE_MILLISECONDS = 604800000L;

    /**
     * 清除过期缓存的间隔时间，1天
     */
    public static final long CACHE_PURGE_INTERVAL = 86400000L;

    public static final int CMD_NONE = 0;

    public static final int CMD_QUIT = 0X80000000;

    public static final int CMD_IMAGE_CACHE_CLEAR = 10101;

    public static final int CMD_IMAGE_CACHE_PURGE = 10102;

    public static final int CMD_IMAGE_CACHE_CALCULATE = 10103;

    public static final int CMD_DATA_CACHE_CLEAR = 10201;

    public static final int CMD_DATA_CACHE_UPDATE = 10202;

    public static final int CMD_DATA_CACHE_PURGE = 10203;

    public static final int CMD_SYNC_POST_STATE = 60101;

    /**
     * Equals WEB (0x10) | APP (0x08).
     */
    public static final int FLAG_CACHE_IMAGE_ALL = 0X18;

    public static final int FLAG_CACHE_IMAGE_WEB = 0X10;

    public static final int FLAG_CACHE_IMAGE_APP = 0X08;

    /**
     * Equals CURRENT (0x01) | PAST (0x02) | LIKE (0x04). These data bits do not overlap the image
     * bits 0x08 and 0x10, so both kinds can be combined in one int.
     */
    public static final int FLAG_CACHE_DATA_ALL = 0X07;

    public static final int FLAG_CACHE_DATA_CURRENT = 0X01;

    public static final int FLAG_CACHE_DATA_PAST = 0X02;

    public static final int FLAG_CACHE_DATA_LIKE = 0X04;

    public static final int CMD_ASSETS_CHECK = 10801;

    public static final int CMD_VERSION_CHECK = 10701;

    public static final int CMD_VERSION_DOWNLOAD = 10702;

    public static final int CMD_READ_MARKS_BACKUP = 10601;

    public static final int CMD_READ_MARKS_RESTORE = 10602;

    public static final int CMD_READ_MARKS_LOAD = 10603;

    public static final int CMD_READ_MARKS_SAVE = 10604;

}
