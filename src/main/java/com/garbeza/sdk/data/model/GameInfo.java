/*
 * Game configuration returned by the init request and filled by JsonUtils.fromJson in InitRequest,
 * which is why it has only getters and no constructor or setters.
 */
package com.garbeza.sdk.data.model;

/**
 * 游戏配置，来自初始化接口
 */
public class GameInfo {

    private int storeStatus;
    private int assativeOpen;
    private String supportMail;
    private int[] fuQianList;
    private int tpOpen;

    public int getStoreStatus() {
        return storeStatus;
    }

    public int getAssativeOpen() {
        return assativeOpen;
    }

    public String getSupportMail() {
        return supportMail;
    }

    public int[] getFuQianList() {
        return fuQianList;
    }

    public int getTpOpen() {
        return tpOpen;
    }
}
