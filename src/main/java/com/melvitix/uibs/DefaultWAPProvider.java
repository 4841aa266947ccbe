package com.melvitix.uibs;

import com.melvitix.uibs.rule.AbstractWAPProvider;

/**
 * 按规则表识别手机客户端的WAP Provider.
 */
public class DefaultWAPProvider extends AbstractWAPProvider {
}
