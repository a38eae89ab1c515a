/*
 * Callback given to the replace-package dialog; GameMainActivity's implementation opens the
 * download link.
 */
package com.GarnoRa.fsq;

public interface ILSUpdateApkListener {
	void ReplaceApk();
}
