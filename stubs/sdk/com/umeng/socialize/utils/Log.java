// Stand-in for the umeng social share SDK: the SDK's debug-log switch (process-wide).
package com.umeng.socialize.utils;

public class Log {
	public static boolean LOG = true;
}
