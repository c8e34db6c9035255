/*
 * Holds shared integer settings for message timing, column layout and picture batch sizes; the
 * private constructor blocks instantiation.
 */
package com.lenovo.live;

public class Constants {

	public static final int HANDLER_WHAT = 1;
	public static final int MESSAGE_DELAY = 200; // 消息的发送间隔
	public static final int COLUMN_COUNT = 2; // 分栏的栏数
	public static final int PICTURE_TOTAL_COUNT = 10000; // 图片总数
	public static final int PICTURE_COUNT_PER_LOAD = 30; // 一次性加载图片的数量

	private Constants() {
	}
}
