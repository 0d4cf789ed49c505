/*
 * Three data modes, each printed by toString as its short label, such as DL.
 */
package com.telsaren.bdf.toolkit.internal;

public enum SubscriptionDataMode {
	Canned("CANNED"), Delayed("DL"), RealTime("RT");
	
	private final String m_label;
	
	private SubscriptionDataMode(String label) {
		this.m_label = label;
	}

	public String toString() {
		return m_label;
	}
}
