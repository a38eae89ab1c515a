package com.GarnoRa.fsq;

public interface ILSUpdateApkListener {
	public abstract void ReplaceApk();
}
