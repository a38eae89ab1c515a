/*
 * Holds remote config values whose JSON keys match these public field names.
 */
package com.GarnoRa.fsq;

public class ClientConfig {
	public long code_version;
	public long server_list_version;
	public int small_client;
	public int pack_version;
	public long patch_version;
	
}
