package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * Serializable placeholder for a video annotation, kept in Video's list. The annotations module is
 * off (MyApplication.MODULE_ANNOTATIONS), so no caller reads or fills any field yet.
 */
public class Annotation implements Serializable {
}
