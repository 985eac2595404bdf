package com.jalvora.id_638564403804898758.application.util;

/**
 * Simple Interface to share callback methods between an adapter and its hosting activity/fragment.
 */
public interface GenericAdapterCallBack {

}
