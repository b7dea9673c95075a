package com.melvovio.app.utils;

/** The application's in-memory store for this run (created by TCApplication.getDataStore). */
public class SessionStore {
}
