package uz.yt.cams.us.common.context;

import java.util.HashMap;
import java.util.List;

/**
 * Context of the caller's request: header name to its values. Headers whose names start with
 * x- or X- are passed on to the OCSP and TSA servers.
 */
public class Context extends HashMap<String, List<Object>> {
}
