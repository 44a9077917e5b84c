/*
 * Keeps one shared tree of product categories, parsed from a JSON file on storage, and keeps a zip
 * of product icons in step with a server so that each category's icon can be loaded as an image.
 * initCatalog stores the product id, parses the JSON at once and then sends one HTTP request: an
 * md5 check if the zip is already on storage, or a full download if it is not. The HttpManager
 * answers come back through onSuccess, which either unpacks the local zip, starts a download, or
 * unpacks the downloaded zip and parses the JSON again. getIcon and getIconBitmap look a product
 * type up in the tree and decode the image file it names. The id and the tree are shared by every
 * caller, because only one instance exists.
 */
package com.garrevan.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.Category;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.message.ResponseMessage;
import com.garrevan.lib.service.HttpManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the HTTP callback for its own requests, so each reply is passed back to this same object
 * and told apart by its request code.
 */
public class ProductCatalog implements ICallback<String> {
    private final static String TAG = ProductCatalog.class.getSimpleName();

    /**
     * Created eagerly when the class loads; instance() always hands out this same object.
     */
    private static ProductCatalog productIcon = new ProductCatalog();

    /**
     * Static and set only by initCatalog; every file name and URL below is built from it, so a
     * later initCatalog call moves the single catalog to the new id.
     */
    private static String tid;

    /**
     * Root node of the tree; loadConfig fills only its children, so its own name, icon and type
     * stay unset.
     */
    private Category categorys = new Category();

    public static ProductCatalog instance() {
        return productIcon;
    }

    /**
     * For example, id "abc" gives "abc.zip", which is looked up in the root folder of storage.
     */
    private String getIconZipName() {
        return tid + ".zip";
    }

    /**
     * The JSON is parsed before any network call, so icons from a catalog already on storage can
     * be used while the md5 check or download is still running.
     */
    public void initCatalog(String tid) {
        ProductCatalog.tid = tid;
        loadConfig();
        // If a zip is already present, only its md5 is fetched, so an unchanged zip is never
        // downloaded again.
        if (FileUtil.sdcardFileExist("", getIconZipName())) {
            loadMd5();
        } else {
            load();
        }
    }

    private void loadConfig() {
        // The old children are dropped first, so parsing again after a download replaces the tree
        // rather than adding entries twice.
        if (categorys.getChildren() != null) {
            categorys.getChildren().clear();
            categorys.setChildren(null);
        }
        // If the file is missing or cannot be parsed, the tree stays empty and every icon lookup
        // returns null.
        if (FileUtil.sdcardFileExist("products", tid + ".json")) {
            String result = FileUtil.readSdcardFileContent("products", tid + ".json");
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json != null) {
                        // Expects the shape {"data":[{"children":[...]}]} and uses only the first
                        // entry of "data"; a missing key throws JSONException, which is logged
                        // below.
                        JSONArray dataArray = json.getJSONArray("data").getJSONObject(0).getJSONArray("children");
                        readJson(dataArray, categorys);
                    }
                } catch (JSONException e) {
                    android.util.Log.e(TAG, e.getMessage());
                }
            }
        } else {
            android.util.Log.e(TAG, "Product catalog file not exist.");
        }
    }

    /**
     * Works recursively. An object copies desc, model (stored as the type), icon and name onto the
     * given node, and ignores any other key, nested children included. An array turns each of its
     * elements into a new child of the node. Only arrays nested directly inside arrays produce
     * deeper levels.
     */
    private void readJson(Object json, Category parent) throws JSONException {

        if (json != null) {
            if (json instanceof JSONObject) {
                JSONObject tmpJson = (JSONObject) json;
                if (tmpJson.has("desc"))
                    parent.setDesc(tmpJson.getString("desc"));
                if (tmpJson.has("model")) {
                    parent.setType(tmpJson.getString("model"));
                }
                if (tmpJson.has("icon")) {
                    parent.setIcon(tmpJson.getString("icon"));
                }
                if (tmpJson.has("name")) {
                    parent.setName(tmpJson.getString("name"));
                }

            } else if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++) {
                    Category tmpCategory = new Category();
                    // The child is filled before it is added. An element that is neither an object
                    // nor an array still adds an empty Category.
                    readJson(array.get(i), tmpCategory);
                    // The list is created only when needed, so an empty array leaves children null
                    // rather than empty.
                    if (parent.getChildren() == null) {
                        parent.setChildren(new ArrayList<Category>());
                    }
                    parent.getChildren().add(tmpCategory);
                }
            }
        }
    }

    // Returns the category itself if it matches, otherwise the direct child whose subtree contains the type.
    private Category getTarget(String tid, Category category) {
        // A null type or node always gives null.
        if (tid != null && category != null) {
            if (tid.equals(category.getType())) {
                return category;
            } else {
                if (category.getChildren() != null) {
                    for (Category tmp : category.getChildren()) {
                        // The loop returns the direct child, not the deeper match. For example,
                        // with root → A → B where B has type "lamp", getTarget("lamp", root)
                        // returns A, so A's icon is used.
                        if (getTarget(tid, tmp) != null) {
                            return tmp;
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public Drawable getIcon(String tid) {
        Category category = getTarget(tid, categorys);

        if (category != null) {
            // The icon value is used as a file name under products/images on storage; if no file
            // is found, null is returned.
            File file = FileUtil.getSdcardFile(("products" + File.separator + "images"), category.getIcon());
            if (file != null) {
                // Drawable.createFromPath returns null when the file cannot be decoded, and that
                // null is passed on to the caller.
                return Drawable.createFromPath(file.toString());
            }
        }
        return null;
    }

    public Bitmap getIconBitmap(String tid) {
        Category category = getTarget(tid, categorys);

        if (category != null) {
            File file = FileUtil.getSdcardFile(("products" + File.separator + "images"), category.getIcon());
            if (file != null) {
                // Decodes the image at full size; BitmapFactory returns null for a file it cannot
                // decode.
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        return null;
    }


    private void load() {
        // File.separator is "/" on Android, so this gives a URL such as BASE/abc/zip.
        String url = Constant.BASE_DEVICE_TYPES_URL + File.separator + tid + "/zip";
        // The reply comes back to this object's onSuccess or onFailure with FILE_REQ_CODE.
        HttpManager.load(new HttpParam(url, TYPE.FILE_REQ_CODE, this));
    }

    private void loadMd5() {
        // Asks only for the server's md5 of the zip; the reply arrives with MD5_REQ_CODE.
        String url = Constant.BASE_DEVICE_TYPES_URL + File.separator + tid + "/zip/md5";
        HttpManager.load(new HttpParam(url, TYPE.MD5_REQ_CODE, this));
    }

    @Override
    public void onSuccess(String content, int callCode) {
        Gson gson = new Gson();
        // Both request codes get a JSON reply in the same ResponseMessage shape; callCode picks
        // how it is used.
        ResponseMessage response = gson.fromJson(content, ResponseMessage.class);
        switch (callCode) {
            case TYPE.MD5_REQ_CODE: {
                if (response.getSuccess() == 1) {
                    // Hashes the zip already on storage and compares it with the server's value; a
                    // match means the local zip is current.
                    String md5 = Util.md5(FileUtil.getSdcardFile("", getIconZipName()));
                    if (response.getMd5().equals(md5)) {
                        android.util.Log.i(TAG, "产品图标没有更新，不用下载.");
                        try {
                            // On a match the local zip is unpacked into products, and nothing is
                            // downloaded.
                            ZipUtil.unZipFolder(Constant.SOFT_PATH + File.separator + getIconZipName(), Constant.SOFT_PATH + File.separator + "products");
                        } catch (IOException e) {
                            android.util.Log.e(TAG, "解压产品图标失败.");
                            e.printStackTrace();
                        }
                    } else {
                        android.util.Log.i(TAG, "产品图标有更新，下载...");
                        // On a mismatch a full download starts, and its reply returns here under
                        // FILE_REQ_CODE.
                        load();
                    }
                } else {
                    android.util.Log.e(TAG, "产品图标下载失败.");
                }
            }
            break;
            case TYPE.FILE_REQ_CODE: {
                if (response.getSuccess() == 1) {
                    android.util.Log.i(TAG, "产品图标下载成功.");
                    try {
                        // The file name comes from the server, so it is checked to resolve inside
                        // SOFT_PATH before it is used as a path. The break here leaves the switch
                        // without unpacking anything.
                        if (!isInSoftPath(response.getFileName())) {
                            android.util.Log.e(TAG, "解压产品图标失败.");
                            break;
                        }
                        ZipUtil.unZipFolder(Constant.SOFT_PATH + File.separator + response.getFileName(), Constant.SOFT_PATH + File.separator + "products");
                        // Parses the JSON again after unpacking, so the tree matches the newly
                        // extracted catalog; loadConfig clears the old children first.
                        loadConfig();
                    } catch (IOException e) {
                        android.util.Log.e(TAG, "解压产品图标失败.");
                        e.printStackTrace();
                    }
                } else {
                    android.util.Log.e(TAG, "产品图标下载失败.");
                }
            }
            break;
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. For example, "../x.zip"
     * resolves outside the base and gives false, and a null name also gives false.
     */
    private static boolean isInSoftPath(String fileName) throws IOException {
        if (fileName == null) {
            return false;
        }
        String base = new File(Constant.SOFT_PATH).getCanonicalPath();
        // Adding the separator keeps a sibling folder such as "/data/softx" from passing as being
        // inside "/data/soft".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        String target = new File(Constant.SOFT_PATH + File.separator + fileName).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * Failures are only logged; no request is retried.
     */
    @Override
    public void onFailure(String result, int callCode) {
        switch (callCode) {
            case TYPE.MD5_REQ_CODE: {
                android.util.Log.e(TAG, "产品图标zip md5请求失败.");
            }
            break;
            case TYPE.FILE_REQ_CODE: {
                android.util.Log.e(TAG, "产品图标下载失败.");
            }
            break;
        }
    }

    /**
     * Download progress is ignored.
     */
    @Override
    public void onProgress(String hold, int callCode) {

    }
}
