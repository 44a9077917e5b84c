// Stand-in for the iflytek speech SDK: told when a recogniser or synthesizer is ready (0 = success).
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
