/*
 * A server reply holding only the fields inherited from BaseRespBean.
 */
package com.valrera.android.xsbusi.module;

public class WithdrawBeanV3 extends BaseRespBean {
}
