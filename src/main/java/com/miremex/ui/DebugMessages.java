package com.miremex.ui;

import com.miremex.util.NLS;

public class DebugMessages extends NLS {
	/**
	 * The bundle is looked up under this path, so moving or renaming the resource files requires
	 * changing this string too.
	 */
	private static final String BUNDLE_NAME = "com.miremex.internal.debug.resources.messages"; //$NON-NLS-1$

	private DebugMessages() {
		// Do not instantiate
	}

	// Field names are the keys of the message bundle and are filled in by name
	static public String d;
	static public String i;
	static public String h;
	static public String f;
	static public String j;
	static public String e;
	static public String g;
	static public String n;
	static public String l;
	static public String k;
	static public String b;
	static public String a;
	static public String m;
	static public String c;
	static public String ba;
	static public String ml;
	static public String ai;
	static public String hh;
	static public String gg;
	static public String fn;
	static public String hk;
	static public String ji;
	static public String gi;
	static public String kn;
	static public String fl;
	static public String ih;
	static public String cb;
	static public String im;
	static public String cn;
	static public String mn;
	static public String gh;
	static public String fm;
	static public String da;
	static public String nj;
	static public String gj;
	static public String nm;
	static public String gl;
	static public String hf;
	static public String ea;
	static public String jg;
	static public String fa;
	static public String la;
	static public String bl;
	static public String bg;
	static public String ae;
	static public String ah;
	static public String aj;
	static public String jh;
	static public String gn;
	static public String fe;
	static public String kl;
	static public String ja;
	static public String nh;
	static public String kg;
	static public String nc;
	static public String dg;
	static public String ka;
	static public String fh;
	static public String cj;
	static public String jn;
	static public String li;
	static public String ca;
	static public String me;
	static public String ee;
	static public String il;
	static public String jj;
	static public String kh;
	static public String md;
	static public String cd;
	static public String fd;

	static {
		// Runs when the class is initialized, which the first read of any of these static fields
		// triggers, so every field is filled in before code outside this class can read it.
		initializeMessages(BUNDLE_NAME, DebugMessages.class);
	}
}
