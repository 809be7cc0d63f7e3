package com.talderia.controls;

/**
 * A screen paged by NewPage: shows page pagenow of pagetotal.
 */
public interface IRefresh {
	void Refresh(int pagenow, int pagetotal);
}
