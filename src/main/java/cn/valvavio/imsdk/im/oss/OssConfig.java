package cn.valvavio.imsdk.im.oss;

public class OssConfig {

    public static final String OSS_ENDPOINT = "https://oss-cn-hangzhou.aliyuncs.com";

    public static long EXPIRATION = 3600L;

    public static final String STS_SERVER_URL = "https://gateway.imvendor.example/seat/Common/GetTokenByAliYunSts";

    /**
     * Not final, yet updateBucketName leaves it unchanged; only direct assignment changes it.
     */
    public static String BUCKET_NAME = "febookpic";

    // The bucket name stays fixed; the argument is ignored.
    public static void updateBucketName(String bucketName) {
    }
}
