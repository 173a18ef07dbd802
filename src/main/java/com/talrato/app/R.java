package com.talrato.app;

public final class R {

	private R() {

	}
}
