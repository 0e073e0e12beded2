/*
 * Holds a log tag and two constructors that do nothing.
 */
package com.solneren.android.core;

public class PDPushADMServiceAmazon {
    final static String TAG = "#AMAZONPUSH";

    public PDPushADMServiceAmazon(){
    }

    public PDPushADMServiceAmazon(final String calledFrom){
    }

}
