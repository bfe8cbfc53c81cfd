/*
 * Stand-in for the Baidu mobile statistics SDK's send strategies (com.baidu.mobstat): the
 * statistics stand-in sends nothing, whatever the strategy.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START
}
