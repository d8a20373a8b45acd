package kr.co.lordedor.hancomviewer.pantechrearcallback;

/* Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
