/*
 * Shows fixed help text naming each main-screen function and how to use it, through
 * MessageActivity's one-text panel.
 */
package com.talderia.pmsys;

import android.os.Bundle;

public class HelpActivity extends MessageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShowMessage("当前故障: 查看供电中断和其他故障\n历史记录: 查看和删除事件记录\n故障复位: 以 sys 用户登录后复位全部故障\n"
				+ "消音: 关闭蜂鸣器\n自检: 指示灯、打印机和主板自检\n设备管理: 查看和删除总线上的节点\n"
				+ "高级设置: 以 super 用户登录后设置总线数、亮度和自动发现\n点击节点查看实时数据和参数");
	}
}
