package com.garrevan.lib.core;

/**
 * Result callback of an asynchronous request; callCode tells the caller which request answered.
 */
public interface ICallback<T> {
	void onSuccess(T result, int callCode);

	void onFailure(T result, int callCode);

	void onProgress(T result, int callCode);
}
