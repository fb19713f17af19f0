package jp.gr.java_conf.pepperretas.apaper;

public final class R
{
	private R() {}
}
