/*
 * Holds the user-facing debug text as public static String fields that are filled from a message
 * bundle when the class is initialized. A single static initializer passes the bundle name and
 * this class to the inherited initializeMessages, which, going by the existing comment, assigns
 * each field from the bundle entry that matches its name. Callers read the fields directly. Their
 * first read triggers class initialization, so the strings are assigned before the reading code
 * sees them.
 */
package com.miremex.ui;

import com.miremex.util.NLS;

/**
 * Extends NLS so the static block can call initializeMessages without qualifying it. Because that
 * call has no instance, the method must be static.
 */
public class DebugMessages extends NLS {
	/**
	 * Bundle name handed to initializeMessages together with DebugMessages.class. Changing it
	 * changes which resource set every field below is read from.
	 */
	private static final String BUNDLE_NAME = "com.miremex.internal.debug.resources.messages"; //$NON-NLS-1$

	/**
	 * The private constructor blocks instances, so all state lives in the static fields shared by
	 * every caller.
	 */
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

	// Fields read under their own names; their keys are in the same bundle
	static public String debugExperimentTask;
	/**
	 * These fields are neither final nor given initial values in their declarations. Each one
	 * holds null unless the static block assigns it, and any class can reassign it afterward.
	 */
	static public String debugExperimentJob;
	static public String debugExperimentError;
	static public String debugExperimentTooltip;
	static public String debugTooltip;
	static public String addWatchExpression;
	static public String editWatchExpression;
	static public String removeWatchExpression;
	static public String reevaluateWatchExpression;
	static public String updateExpressionsJob;
	static public String expressionNotEvaluable;
	static public String expressionDisabled;
	static public String startStopProfiling;
	static public String showLibraryMethods;
	static public String showObfuscatedMethods;
	static public String showExternalMethods;
	static public String methodColumn;
	static public String totalColumn;
	static public String percentColumn;
	static public String rowCountColumn;
	static public String updateFlameGraphJob;
	static public String resume;
	static public String stepInto;
	static public String stepOver;
	static public String stepReturn;
	static public String breakpointsViewLabel;
	static public String editBreakpoint;
	static public String removeBreakpoint;
	static public String showBreakpoint;
	static public String showBreakpointInProperties;
	static public String refreshBreakpointsView;
	static public String line;
	static public String hitCount;
	static public String vmSuspendPolicy;
	static public String conditional;
	static public String disabled;
	static public String notGenerated;
	static public String pageTitle;
	static public String elementLabel;
	static public String propertyLabel;
	static public String lineLabel;
	static public String enabledLabel;
	static public String hitCountLabel;
	static public String invalidHitCountMessage;
	static public String conditionalLabel;
	static public String emptyConditionMessage;
	static public String suspendWhenLabel;
	static public String suspendOnTrueLabel;
	static public String suspendOnFalseLabel;
	static public String suspendPolicyLabel;
	static public String suspendThreadLabel;
	static public String suspendVmLabel;

	static {
		// Static initializers run once per class initialization, in textual order after the field
		// declarations above. This call therefore fills the fields exactly once, before any
		// outside read of them completes.
		initializeMessages(BUNDLE_NAME, DebugMessages.class);
	}
}
