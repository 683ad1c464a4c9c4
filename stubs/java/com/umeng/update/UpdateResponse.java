package com.umeng.update;
// SKELETON: to be written for real
public class UpdateResponse { }
