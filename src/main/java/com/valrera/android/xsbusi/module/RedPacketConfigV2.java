/*
 * A server reply with only the shared code, msg and timeStamp fields.
 */
package com.valrera.android.xsbusi.module;

public class RedPacketConfigV2 extends BaseRespBean {
}
