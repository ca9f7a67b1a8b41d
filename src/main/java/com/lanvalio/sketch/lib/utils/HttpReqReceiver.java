/*
 * Sends the app's requests to one application server through Spring's RestTemplate and turns each
 * reply, where one is read, into a String, list, map, boolean, int or byte stream. Most public
 * methods post to an endpoint fixed in the code or built from a kind argument, while select,
 * insert, update and delete take the URL from the caller. Bodies are either JSON built from the
 * caller's map or multipart forms of text fields and named byte parts. All methods share the
 * instance's restTemplate and requestHeader, which init creates; each sets the header's content
 * type just before wrapping its body, and insert, update and delete run init again first. Only
 * select, and the methods that delegate to it, go through the private exchange with its single
 * retry; the post and postForList helpers give the short methods a fallback string or an empty
 * list when the body is missing.
 */
package com.lanvalio.sketch.lib.utils;

import android.util.Log;

import com.lanvalio.sketch.define.Defines;
import com.lanvalio.sketch.define.Workspace;
import com.lanvalio.sketch.lib.base.BaseSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Each request method sets the shared header's content type and then builds its entity in a
 * separate step, so calls on one instance from several threads must not interleave.
 */
public class HttpReqReceiver {
    /**
     * Shared by every request; init replaces it with a fresh header whose only preset value is the
     * JSON Accept type, and each method overwrites its content type before use.
     */
    protected HttpHeaders requestHeader;
    /**
     * Built by init with an HttpComponents request factory and five converters appended after the
     * defaults; replaced whenever init runs again.
     */
    protected RestTemplate restTemplate;
    /**
     * Milliseconds; handed to the request factory as its connect timeout.
     */
    private int socketTimeout;
    /**
     * Milliseconds the factory waits for response data once connected.
     */
    private int readTimeout;

    /**
     * Both timeouts default to ten seconds, since the factories take milliseconds.
     */
    public HttpReqReceiver() {
        this(10000, 10000);
    }

    public HttpReqReceiver(int socketTimeout, int readTimeout) {
        this.socketTimeout = socketTimeout;
        this.readTimeout = readTimeout;
        // init must run after both fields are assigned, because it reads them when configuring the
        // factory.
        this.init();
    }

    private void init() {
        // A process-wide system property read by java.net HTTP connections, so it reaches beyond
        // this instance.
        System.setProperty("http.keepAlive", "false");
        this.restTemplate = new RestTemplate();
        // Installed before the timeout step below, which inspects the factory's runtime type.
        this.restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
        // Each factory type has its own setters, so the timeouts reach the factory only through
        // the branch matching its runtime type.
        if (this.restTemplate.getRequestFactory() instanceof SimpleClientHttpRequestFactory) {
            SimpleClientHttpRequestFactory simple = (SimpleClientHttpRequestFactory) this.restTemplate.getRequestFactory();
            simple.setConnectTimeout(this.socketTimeout);
            simple.setReadTimeout(this.readTimeout);
        } else if (this.restTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
            HttpComponentsClientHttpRequestFactory http = (HttpComponentsClientHttpRequestFactory) this.restTemplate.getRequestFactory();
            http.setConnectTimeout(this.socketTimeout);
            http.setReadTimeout(this.readTimeout);
        }

        // Appended after RestTemplate's defaults; the template uses the first converter in its
        // list that can handle a body type, so these only act where no earlier converter applies.
        this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new SimpleXmlHttpMessageConverter());
        // A new header on every init, so content types set by earlier calls do not survive a
        // rebuild.
        this.requestHeader = new HttpHeaders();
        List<MediaType> acceptableMediaTypes = new ArrayList<>();
        acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
        // Sets JSON as the acceptable response type on the shared header.
        this.requestHeader.setAccept(acceptableMediaTypes);
    }

    // Tries the request up to two times; the second failure is rethrown.
    private ResponseEntity<Object[]> exchange(String url, HttpMethod method, HttpEntity<Map<String, Object>> requestEntity) throws Exception {
        ResponseEntity<Object[]> responseEntity = null;
        // Counts attempts started; it is raised before each try, so it reads 1 during the first
        // attempt and 2 during the second.
        int retryCnt = 0;

        do {
            int previousCnt = retryCnt;
            retryCnt += 1;
            if (previousCnt >= 2) {
                break;
            }

            try {
                // A successful call leaves the loop at once, so a reply on the first try means no
                // second request.
                responseEntity = this.restTemplate.exchange(url, method, requestEntity, Object[].class);
                break;
            } catch (Exception e) {
                // Every failed attempt is logged with its stack trace under the class's simple
                // name, including the one that is then rethrown.
                Log.e(this.getClass().getSimpleName(), ">>>>>>>>" + e.getMessage(), e);
                // Trace: the first failure leaves retryCnt at 1, so the loop tries again; a second
                // failure finds it at 2 and rethrows that exception, while the first one is only
                // logged.
                if (retryCnt == 2) {
                    throw e;
                }
            }
        } while (true);

        // Reached through the break after a successful call, carrying that response.
        return responseEntity;
    }

    /**
     * Posts the map as JSON through exchange, so it gets the one retry, and reads the reply as a
     * JSON array whose object elements Jackson turns into maps.
     */
    public List<Object> select(String url, HashMap<String, Object> param) throws Exception {
        try {
            this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
            ResponseEntity<Object[]> responseEntity = this.exchange(url, HttpMethod.POST, requestEntity);
            // Arrays.asList wraps the response array without copying, so the list is fixed-size:
            // callers can set elements but not add or remove them, unlike the ArrayList that
            // postForList returns.
            return Arrays.asList(responseEntity.getBody());
        } catch (Exception error) {
            throw error;
        }
    }

    /**
     * Sends exactly what update and delete send; only the URL given by the caller decides what the
     * server does with the map.
     */
    public void insert(String url, HashMap<String, Object> param) throws Exception {
        try {
            this.execute(url, param);
        } catch (Exception e) {
            throw e;
        }
    }

    public void update(String url, HashMap<String, Object> param) throws Exception {
        try {
            this.execute(url, param);
        } catch (Exception e) {
            throw e;
        }
    }

    public void delete(String url, HashMap<String, Object> param) throws Exception {
        try {
            this.execute(url, param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Calls init first, so each insert, update or delete runs on a newly built RestTemplate and
     * header, then posts the map as JSON without the retry that select gets.
     */
    private void execute(String url, HashMap<String, Object> param) throws Exception {
        this.init();
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        // The reply is read as an Integer and not returned; a failed exchange surfaces as an
        // exception to the caller.
        this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, Integer.class);
    }

    /**
     * Zips the workspace, uploads the archive with the session's login fields as a multipart form
     * and returns the server's reply text.
     */
    public String saveMyScWorkSpace(HashMap<String, Object> myScMap, Workspace workspace) throws Exception {
        String urlstr = "https://www.appserver.example/reqSaveMyScWorkSpace.do";
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        // Credentials come from BaseSession at call time, not from myScMap.
        formData.add("login_id", BaseSession.getLoginId());
        formData.add("login_pwd", BaseSession.getLoginPwd());
        formData.add("sc_id", MapUtil.getString(myScMap, "sc_id"));
        // my_ws_name feeds both the sc_ws_name field and the archive's filename.
        formData.add("sc_ws_name", MapUtil.getString(myScMap, "my_ws_name"));
        ArrayList<String> zipSrcDirList = new ArrayList<>();
        // Removing the runtime file and dumping the manifest must happen before makeZip reads
        // wsHome, so the archive is built from the workspace in that state.
        workspace.deleteRuntimeFile();
        workspace.dumpManifestXml();
        zipSrcDirList.add(workspace.wsHome);
        String zipName = MapUtil.getString(myScMap, "my_ws_name") + ".zip";
        // The path is stored on the workspace itself, so it still names the last archive after
        // this call returns; for example my_ws_name "demo" gives demo.zip under the mysc home.
        workspace.uploadZip = Defines.getSketchMyscHome() + File.separator + zipName;
        try {
            ZipUtil.makeZip(workspace.uploadZip, zipSrcDirList, workspace.excepFileList);
        } finally {
            // In a finally block so the runtime file is recreated even when zipping throws; that
            // exception still propagates and no upload happens.
            workspace.createRuntimeFile();
        }
        FileInputStream fis = null;
        List<Object> fileList = new ArrayList<>();

        try {
            try {
                Exception error;
                try {
                    // A failure to open the archive is logged and rethrown, so the request is
                    // never sent.
                    fis = new FileInputStream(workspace.uploadZip);
                } catch (Exception e) {
                    error = e;
                    Log.e(this.getClass().getSimpleName(), error.getMessage());
                    throw error;
                }

                try {
                    byte[] buff;
                    // available() is taken as the archive's size; when it reports zero, no part is
                    // added and the form carries no file value.
                    if (fis.available() > 0) {
                        buff = new byte[fis.available()];
                        fis.read(buff);
                        // ByteArrayResource reports no filename of its own; overriding getFilename
                        // lets the form converter write this part with zipName as its filename.
                        Resource byteRes = new ByteArrayResource(buff) {
                            @Override
                            public String getFilename() throws IllegalStateException {
                                return zipName;
                            }
                        };
                        fileList.add(byteRes);
                    }
                } catch (Exception e) {
                    error = e;
                    Log.e(this.getClass().getSimpleName(), error.getMessage());
                    throw error;
                }
            } catch (Exception e) {
                throw e;
            }
        } finally {
            // Closing is attempted in every outcome, and an error from close is swallowed so it
            // cannot replace an exception already on its way out.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignored) {
            }

        }

        // put replaces the key's values with the whole list, so each resource in fileList becomes
        // its own part under file.
        formData.put("file", fileList);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        // Sent with RestTemplate directly, so unlike select this upload has no retry.
        ResponseEntity<String> response = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return response.getBody();
    }

    /**
     * Returns the reply text as received, with no fallback string for a missing body.
     */
    public String requestOtp(HashMap<String, Object> param) {
        String urlstr = "http://www.appserver.example/requestOtp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity.getBody().toString();
    }

    /**
     * Returns a map only when the reply array has exactly one element: an empty or missing array
     * gives null, and so does one with two or more entries.
     */
    public HashMap<String, Object> join(HashMap<String, Object> param) {
        String urlstr = "https://www.appserver.example/reqJoin.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        if (responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0) {
            List<Object> arrResult = Arrays.asList(responseEntity.getBody());
            // The cast holds because Jackson reads a JSON object into a LinkedHashMap, which
            // extends HashMap.
            return arrResult.size() == 1 ? (HashMap<String, Object>) arrResult.get(0) : null;
        } else {
            return null;
        }
    }

    /**
     * Reports the text under the key err; the reply is not read back, and a failed exchange throws
     * to the caller.
     */
    public void errorSend(String err) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("err", err);
        String urlstr = "http://www.appserver.example/error.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
    }

    /**
     * Posts to the same endpoint as updateAlias but returns null for a missing body, where
     * updateAlias returns "failure" and also treats an empty body as failure.
     */
    public String updateUserAlias(HashMap<String, Object> param) {
        String urlstr = "http://www.appserver.example/updateAlias.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody().toString() : null;
    }

    /**
     * null when the reply has no body, otherwise the body text.
     */
    public String serviceOut(HashMap<String, Object> param) {
        String urlstr = "https://www.appserver.example/reqServiceOut.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody().toString() : null;
    }

    /**
     * A map comes back only when the reply array holds exactly one element; zero or several
     * elements give null.
     */
    public HashMap<String, Object> registerSnsUser(HashMap<String, Object> param) throws RestClientException {
        String urlstr = "http://www.appserver.example/registerSnsUser.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        List<Object> arrResult = Arrays.asList(responseEntity.getBody());
        return arrResult.size() == 1 ? (HashMap<String, Object>) arrResult.get(0) : null;
    }

    /**
     * Takes the first element of any non-empty reply, so extra elements are ignored rather than
     * turning the result into null as in join.
     */
    public HashMap<String, Object> checkLogin(HashMap<String, Object> param) {
        String urlstr = "https://www.appserver.example/reqLoginForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        if (responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0) {
            List<Object> arrResult = Arrays.asList(responseEntity.getBody());
            return (HashMap<String, Object>) arrResult.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same reading rule as checkLogin: first element of a non-empty array, else null.
     */
    public HashMap<String, Object> updatePwd(HashMap<String, Object> param) {
        String urlstr = "https://www.appserver.example/reqInitPwd.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        if (responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0) {
            List<Object> arrResult = Arrays.asList(responseEntity.getBody());
            return (HashMap<String, Object>) arrResult.get(0);
        } else {
            return null;
        }
    }

    /**
     * A missing and an empty body both become the string "failure", so callers never get null or
     * an empty string.
     */
    public String updateFcmId(HashMap<String, Object> param) {
        String urlstr = "http://www.appserver.example/updateFcmId.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length() > 0 ? responseEntity.getBody() : "failure";
    }

    public String updateAlias(HashMap<String, Object> param) {
        String urlstr = "http://www.appserver.example/updateAlias.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(param, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length() > 0 ? responseEntity.getBody() : "failure";
    }

    /**
     * Builds the multipart form field by field; LinkedMultiValueMap keeps insertion order, so the
     * parts go out in the order they are added.
     */
    public String shareMyProject(HashMap<String, Object> params, Resource icon, Resource apkFile, List<Object> screens, Resource projData, Resource resZip) throws Exception {
        String urlstr = "http://www.appserver.example/reqSaveSharedProject.do";
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("user_id", String.valueOf(MapUtil.getString(params, "user_id")));
        // Only title, content and app_name are URL-encoded as UTF-8; "My App", for example, is
        // sent as My+App, because URLEncoder turns spaces into plus signs.
        formData.add("title", URLEncoder.encode(MapUtil.getString(params, "title"), "utf-8"));
        formData.add("content", URLEncoder.encode(MapUtil.getString(params, "content"), "utf-8"));
        formData.add("app_name", URLEncoder.encode(MapUtil.getString(params, "app_name"), "utf-8"));
        formData.add("pkg_name", MapUtil.getString(params, "pkg_name"));
        formData.add("apk_name", MapUtil.getString(params, "apk_name"));
        formData.add("proj_share_yn", MapUtil.getString(params, "proj_share_yn"));
        formData.add("language", MapUtil.getString(params, "language"));
        // Resources become file parts whose filenames come from each resource's getFilename.
        formData.add("icon", icon);
        formData.add("apk_file", apkFile);
        // put, not add: each element of screens becomes a separate part under screens.
        formData.put("screens", screens);
        formData.add("proj_data", projData);
        formData.add("res_zip", resZip);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        ResponseEntity<String> response = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return response.getBody();
    }

    /**
     * Adds shared_id, screen_seq and remove_screen_idx to the fields shareMyProject sends, and
     * posts to the update endpoint.
     */
    public String updateShareMyProject(HashMap<String, Object> params, Resource icon, Resource apkFile, List<Object> screens, Resource projData, Resource resZip) throws Exception {
        String urlstr = "http://www.appserver.example/reqUpdateSharedProject.do";
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("user_id", String.valueOf(MapUtil.getString(params, "user_id")));
        // shared_id is read as an int and sent as its decimal text.
        formData.add("shared_id", String.valueOf(MapUtil.getInt(params, "shared_id")));
        formData.add("title", URLEncoder.encode(MapUtil.getString(params, "title"), "utf-8"));
        formData.add("content", URLEncoder.encode(MapUtil.getString(params, "content"), "utf-8"));
        formData.add("app_name", URLEncoder.encode(MapUtil.getString(params, "app_name"), "utf-8"));
        formData.add("pkg_name", MapUtil.getString(params, "pkg_name"));
        formData.add("apk_name", MapUtil.getString(params, "apk_name"));
        formData.add("proj_share_yn", MapUtil.getString(params, "proj_share_yn"));
        formData.add("screen_seq", MapUtil.getString(params, "screen_seq"));
        formData.add("remove_screen_idx", MapUtil.getString(params, "remove_screen_idx"));
        formData.add("icon", icon);
        formData.add("apk_file", apkFile);
        formData.put("screens", screens);
        formData.add("proj_data", projData);
        formData.add("res_zip", resZip);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        ResponseEntity<String> response = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return response.getBody();
    }

    /**
     * Sends only the text fields and screenshots, with no icon, APK, project data or resource zip,
     * to a separate endpoint.
     */
    public String updateShareMyProject(HashMap<String, Object> params, List<Object> screens) throws Exception {
        String urlstr = "http://www.appserver.example/reqUpdateSharedProjectNoData.do";
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("user_id", String.valueOf(MapUtil.getString(params, "user_id")));
        formData.add("shared_id", String.valueOf(MapUtil.getInt(params, "shared_id")));
        formData.add("title", URLEncoder.encode(MapUtil.getString(params, "title"), "utf-8"));
        formData.add("content", URLEncoder.encode(MapUtil.getString(params, "content"), "utf-8"));
        formData.add("app_name", URLEncoder.encode(MapUtil.getString(params, "app_name"), "utf-8"));
        formData.add("pkg_name", MapUtil.getString(params, "pkg_name"));
        formData.add("apk_name", MapUtil.getString(params, "apk_name"));
        formData.add("proj_share_yn", MapUtil.getString(params, "proj_share_yn"));
        formData.add("screen_seq", MapUtil.getString(params, "screen_seq"));
        formData.add("remove_screen_idx", MapUtil.getString(params, "remove_screen_idx"));
        formData.put("screens", screens);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        ResponseEntity<String> response = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return response.getBody();
    }

    public List<Object> reqFavoriteSharedProject(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqFavoriteSharedListForApp.do";
        // language is written into the caller's map before sending, so the map keeps that key
        // afterwards; a device locale in English gives "en".
        params.put("language", Locale.getDefault().getLanguage());
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        // null, not an empty list, when the reply is missing or an empty array, so callers must
        // check for it.
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0 ? Arrays.asList(responseEntity.getBody()) : null;
    }

    public List<Object> reqRecentSharedProject(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqRecentSharedListForApp.do";
        params.put("language", Locale.getDefault().getLanguage());
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0 ? Arrays.asList(responseEntity.getBody()) : null;
    }

    /**
     * Uses the same endpoint as reqRecentSharedProject; the user_id from BaseSession is the only
     * added field, and it overwrites any user_id the caller put in params.
     */
    public List<Object> reqMySharedProject(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqRecentSharedListForApp.do";
        params.put("user_id", BaseSession.getUserId());
        params.put("language", Locale.getDefault().getLanguage());
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length > 0 ? Arrays.asList(responseEntity.getBody()) : null;
    }

    public List<Object> reqSharedProjectDetail(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqSharedDetailForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        // length >= 1 is the same test as > 0 in the methods above.
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length >= 1 ? Arrays.asList(responseEntity.getBody()) : null;
    }

    /**
     * True only when the body is exactly "true": the comparison is case-sensitive and untrimmed,
     * so "TRUE" or "true" with a trailing newline gives false, as does a missing body.
     */
    public boolean reqSharedLikeExist(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqSharedLikesExistForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody().equals("true") : false;
    }

    /**
     * Returns the body as received, or "failure" when it is missing; an empty body passes through
     * as an empty string, unlike updateFcmId.
     */
    public String reqInsertSharedLike(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqInsertSharedLikesForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "failure";
    }

    public String reqDeleteSharedLike(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqDeleteSharedLikesForApp.do";
        // Like reqMySharedProject, it writes the session's user_id into the caller's map,
        // replacing any value given.
        params.put("user_id", BaseSession.getUserId());
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "failure";
    }

    public List<Object> reqSharedCommentsList(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqSharedCommentsListForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        // null for a missing or empty array, matching reqSharedProjectDetail.
        return responseEntity != null && responseEntity.getBody() != null && responseEntity.getBody().length >= 1 ? Arrays.asList(responseEntity.getBody()) : null;
    }

    public String reqInsertSharedComment(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqInsertSharedCommentsForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "failure";
    }

    public String reqDeleteSharedComment(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqDeleteSharedCommentsForApp.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "failure";
    }

    public String reqDeleteSharedProject(HashMap<String, Object> params) throws Exception {
        String urlstr = "http://www.appserver.example/reqDeleteSharedProject.do";
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "failure";
    }

    /**
     * Unlike the list methods above, postForList never returns null: a missing body gives an empty
     * list.
     */
    public List<Object> getUrlList(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getUrlList.do", params);
    }

    public String deleteUrl(HashMap<String, Object> params) {
        // post falls back to "fail", not the "failure" the explicit methods use, so callers
        // checking for the fallback must match the helper they go through.
        return this.post("http://www.appserver.example/deleteUrl.do", params);
    }

    public String extendUrl(HashMap<String, Object> params) {
        return this.post("http://www.appserver.example/extendUrl.do", params);
    }

    public List<Object> getTutorialStats(HashMap<String, Object> params) throws Exception {
        // Goes through select, so it gets the single retry and a fixed-size list.
        return select("http://www.appserver.example/getTutorialStats.do", params);
    }

    public String updateTutorialCount(HashMap<String, Object> params) {
        return this.post("http://www.appserver.example/updateTutorialCount.do", params);
    }

    public String reportUserProgress(HashMap<String, Object> params, int type) {
        // progress_type is stored into the caller's map and overwrites any earlier value.
        params.put("progress_type", type);
        return this.post("http://www.appserver.example/reportUserProgress.do", params);
    }

    /**
     * Each one-liner posts params as JSON through postForList, so all return a modifiable list
     * that is empty when the body is missing.
     */
    public List<Object> getTopViews(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqTopViewsForApp.do", params); }
    public List<Object> getTopBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqTopBlocksForApp.do", params); }
    public List<Object> getTopMoreBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqTopMoreBlocksForApp.do", params); }
    public List<Object> getTagTrend(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqTagTrendForApp.do", params); }
    public List<Object> getRecentSharedViews(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqRecentSharedViewsForApp.do", params); }
    public List<Object> searchSharedCollection(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchSharedCollectionForApp.do", params); }

    /**
     * Same helper and same empty-list rule; only the endpoint differs between these methods.
     */
    public List<Object> getMySharedBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMySharedBlocksForApp.do", params); }
    public List<Object> getUserSharedBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqUserSharedBlocksForApp.do", params); }
    public List<Object> getRecentSharedBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqRecentSharedBlocksForApp.do", params); }
    public List<Object> getMostDownloadedSharedBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMostDownloadedSharedBlocksForApp.do", params); }
    public List<Object> getMostLikedSharedBlocks(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMostLikedSharedBlocksForApp.do", params); }
    public List<Object> searchMySharedBlocksByTag(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMySharedBlocksByTagForApp.do", params); }
    public List<Object> searchUserSharedBlocksByTag(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchUserSharedBlocksByTagForApp.do", params); }
    public List<Object> searchRecentSharedBlocksByTag(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchRecentSharedBlocksByTagForApp.do", params); }
    public List<Object> searchMostDownloadedSharedBlocksByTag(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMostDownloadedSharedBlocksByTagForApp.do", params); }
    public List<Object> searchMostLikedSharedBlocksByTag(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMostLikedSharedBlocksByTagForApp.do", params); }

    /**
     * Same shape as the group above, each on its own endpoint.
     */
    public List<Object> getMyBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMySharedMoreBlocksForApp.do", params); }
    public List<Object> getUserBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqUserSharedMoreBlocksForApp.do", params); }
    public List<Object> getRecentBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqRecentSharedMoreBlocksForApp.do", params); }
    public List<Object> getDownBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMostDownloadedSharedMoreBlocksForApp.do", params); }
    public List<Object> getLikeBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqMostLikedSharedMoreBlocksForApp.do", params); }
    public List<Object> searchMyBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMySharedMoreBlocksByTagForApp.do", params); }
    public List<Object> searchUserBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchUserSharedMoreBlocksByTagForApp.do", params); }
    public List<Object> searchRecentBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchRecentSharedMoreBlocksByTagForApp.do", params); }
    public List<Object> searchDownBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMostDownloadedSharedMoreBlocksByTagForApp.do", params); }
    public List<Object> searchLikeBlockList(HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqSearchMostLikedSharedMoreBlocksByTagForApp.do", params); }

    /** kind: "Views", "Blocks" or "MoreBlocks". */
    public List<Object> getSharedCollectionDetail(String kind, HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqShared" + kind + "DetailForApp.do", params); }

    /**
     * kind is spliced into the endpoint name unchanged and without any check, so it must match the
     * server's spelling and case exactly, as with getSharedCollectionDetail.
     */
    public String shareCollectionItem(String kind, HashMap<String, Object> params) { return this.post("http://www.appserver.example/reqSaveShared" + kind + ".do", params); }

    public String likeCollectionItem(String kind, HashMap<String, Object> params) { return this.post("http://www.appserver.example/reqInsertShared" + kind + "LikesForApp.do", params); }

    public String bookmarkCollectionItem(String kind, HashMap<String, Object> params) { return this.post("http://www.appserver.example/reqInsertShared" + kind + "BookmarkForApp.do", params); }

    public List<Object> getCollectionBookmarks(String kind, HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqShared" + kind + "BookmarksForApp.do", params); }

    /** The item with its data; the server counts the download. */
    public List<Object> downloadCollectionItem(String kind, HashMap<String, Object> params) { return postForList("http://www.appserver.example/reqDownloadShared" + kind + "ForApp.do", params); }

    /**
     * Shared by the short text-reply methods: posts params as JSON with no retry and returns the
     * body, or "fail" when it is missing.
     */
    private String post(String url, HashMap<String, Object> params) {
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<String> responseEntity = this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        return responseEntity != null && responseEntity.getBody() != null ? responseEntity.getBody() : "fail";
    }

    public int getSharedProjectCount(HashMap<String, Object> params) {
        // trim strips surrounding whitespace, so a body of 42 followed by a newline parses to 42;
        // any non-numeric text, including the "fail" fallback, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(post("http://www.appserver.example/reqSharedProjectCount.do", params).trim());
    }

    public List<Object> getEditorChoiceProjects(HashMap<String, Object> params) throws Exception {
        return select("http://www.appserver.example/reqEditorChoiceListForApp.do", params);
    }

    public boolean setEditorsChoice(HashMap<String, Object> params) {
        // True only for the exact reply "success"; any other text, including "fail", gives false.
        return "success".equals(post("http://www.appserver.example/updateEditorsChoice.do", params));
    }

    public boolean setProjectShare(HashMap<String, Object> params) {
        return "success".equals(post("http://www.appserver.example/updateProjectShare.do", params));
    }

    public String banUser(HashMap<String, Object> params) {
        // Returns the raw reply text, so the caller decides what counts as success.
        return post("http://www.appserver.example/updateUserLevel.do", params);
    }

    /**
     * shareProject, updateSharedProject and updateSharedInfo differ only in endpoint and in which
     * byte parts they hand to sendShare.
     */
    public String shareProject(HashMap<String, Object> params, byte[] icon, byte[] projData, byte[] resZip, List<byte[]> screens) throws Exception {
        return sendShare("http://www.appserver.example/reqSaveSharedProject.do", params, icon, projData, resZip, screens);
    }

    public String updateSharedProject(HashMap<String, Object> params, byte[] icon, byte[] projData, byte[] resZip, List<byte[]> screens) throws Exception {
        return sendShare("http://www.appserver.example/reqUpdateSharedProject.do", params, icon, projData, resZip, screens);
    }

    public String updateSharedInfo(HashMap<String, Object> params, List<byte[]> screens) throws Exception {
        // Nulls for icon, project data and resource zip make sendShare leave those parts out.
        return sendShare("http://www.appserver.example/reqUpdateSharedProjectNoData.do", params, null, null, null, screens);
    }

    /**
     * Wraps bytes as a part whose getFilename returns the given name, so the form converter writes
     * that filename into the part's Content-Disposition.
     */
    private static Resource part(byte[] data, final String name) {
        return new ByteArrayResource(data) {
            @Override
            public String getFilename() throws IllegalStateException {
                return name;
            }
        };
    }

    // New screenshots take the free slots: those not held in screen_seq, or marked in remove_screen_idx.
    private String sendShare(String url, HashMap<String, Object> params, byte[] icon, byte[] projData, byte[] resZip, List<byte[]> screens) throws Exception {
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        // Every entry of params becomes a text field; String.valueOf turns a null value into the
        // text "null" and numbers into their decimal form.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String value = String.valueOf(param.getValue());
            // Only title, content and app_name are URL-encoded; all other keys, screen_seq and
            // remove_screen_idx included, go out as plain text.
            formData.add(param.getKey(), Arrays.asList("title", "content", "app_name").contains(param.getKey()) ? URLEncoder.encode(value, "utf-8") : value);
        }
        // Optional parts are added only when their bytes are given, so updateSharedInfo sends
        // fields and screenshots alone.
        if (icon != null) formData.add("icon", part(icon, "icon.png"));
        if (projData != null) formData.add("proj_data", part(projData, "sketchware.data"));
        if (resZip != null) formData.add("res_zip", part(resZip, "res.zip"));
        // Both strings are read by index in the loop below, so screen_seq and remove_screen_idx
        // must resolve to strings whenever screens is non-empty.
        String seq = MapUtil.getString(params, "screen_seq");
        String removed = MapUtil.getString(params, "remove_screen_idx");
        List<Object> screenParts = new ArrayList<>();
        // Zero-based index of the next slot to examine; filenames use it plus one.
        int slot = 0;
        for (byte[] screen : screens) {
            while (slot < seq.length() && seq.charAt(slot) == '1' && !(slot < removed.length() && removed.charAt(slot) == '1')) slot++;
            // The pre-increment both builds the one-based name and moves past the used slot, so
            // two screens never get the same number.
            screenParts.add(part(screen, "screen" + (++slot) + ".png"));
        }
        // put sends each element of screenParts as its own part under screens, in list order.
        formData.put("screens", screenParts);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        // No retry and no fallback: the reply text is returned as is.
        return this.restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class).getBody();
    }

    /**
     * The promotion calls share postForList and differ only by endpoint, so each returns a
     * modifiable list, empty when the body is missing.
     */
    public List<Object> getPromotions(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getPromotions.do", params);
    }

    public List<Object> getMyPromotions(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getMyPromotions.do", params);
    }

    public List<Object> getPromotionRewards(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getPromotionRewards.do", params);
    }

    public List<Object> getPromotionJoins(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getPromotionJoins.do", params);
    }

    public List<Object> joinPromotion(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/joinPromotion.do", params);
    }

    public List<Object> getPromotionJoinCounts(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/getPromotionJoinCounts.do", params);
    }

    public List<Object> addPromotionJoinCount(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/addPromotionJoinCount.do", params);
    }

    public List<Object> redeemPromotionReward(HashMap<String, Object> params) {
        return this.postForList("http://www.appserver.example/redeemPromotionReward.do", params);
    }

    /** The release key's row of the user's package ({password}), or null when none is kept. */
    public HashMap<String, Object> requestKeystoreInfo(HashMap<String, Object> params) {
        // postForList never returns null, so isEmpty needs no null check; when several rows come
        // back, only the first is used.
        List<Object> rows = postForList("http://www.appserver.example/reqKeystoreInfo.do", params);
        // The cast holds because Jackson reads each JSON object into a LinkedHashMap, a subclass
        // of HashMap.
        return rows.isEmpty() ? null : (HashMap<String, Object>) rows.get(0);
    }

    public String sendKeystore(HashMap<String, Object> params, byte[] keystore) throws IOException {
        this.requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        // Unlike sendShare, no field is URL-encoded here; every param is sent as its
        // String.valueOf text alongside the single file part named release.jks.
        for (Map.Entry<String, Object> param : params.entrySet()) formData.add(param.getKey(), String.valueOf(param.getValue()));
        formData.add("keystore", part(keystore, "release.jks"));
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, this.requestHeader);
        return this.restTemplate.exchange("http://www.appserver.example/reqSaveKeystore.do", HttpMethod.POST, requestEntity, String.class).getBody();
    }

    public InputStream downloadKeystore(HashMap<String, Object> params) throws IOException {
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        // The byte-array converter reads the whole body into memory before the stream is built, so
        // reading the returned stream does no network I/O.
        return new ByteArrayInputStream(this.restTemplate.exchange("http://www.appserver.example/reqDownloadKeystore.do", HttpMethod.POST, requestEntity, byte[].class).getBody());
    }

    /**
     * Copies the reply into a new ArrayList so callers get a list they may modify, and returns an
     * empty list instead of null when the body is missing.
     */
    private List<Object> postForList(String urlstr, HashMap<String, Object> params) {
        this.requestHeader.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(params, this.requestHeader);
        ResponseEntity<Object[]> responseEntity = this.restTemplate.exchange(urlstr, HttpMethod.POST, requestEntity, Object[].class);
        return responseEntity != null && responseEntity.getBody() != null ? new ArrayList<>(Arrays.asList(responseEntity.getBody())) : new ArrayList<>();
    }
}
