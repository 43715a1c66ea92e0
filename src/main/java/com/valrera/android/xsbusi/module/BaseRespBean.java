package com.valrera.android.xsbusi.module;

/**
 * The server's reply: code "0" is success, msg tells why otherwise. timeStamp is when a stored
 * config was taken.
 */
public class BaseRespBean {
    public String code;
    public String msg;
    public long timeStamp;
}
