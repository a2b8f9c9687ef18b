/*
 * Loads a classpath properties resource into one shared static Properties object and reads keys
 * from it, preferring a "ctg.mq."-prefixed form of a key. getProperties returns null until
 * readPropertiesFile has run once. Each later load adds to that same object, so keys in a newly
 * read file overwrite keys of the same name.
 */
package com.privevik.mq.api.impl.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties 工具包
 *
 * @Title: PropertiesUtil.java
 * @Package: com.privevik.mq.api.impl.utils
 */
public class PropertiesUtil {
    // 使用Properties类来加载属性文件
    private static Properties properties = null;

    private static final String FILE_NAME = "mq.properties";

    public static Properties readPropertiesFile( String filename) {

        // A null file name falls back to mq.properties.
        if(filename==null){
            filename= FILE_NAME;
        }

        if (properties == null) {
            properties = new Properties();
        }

        try {
            InputStream inputStream = PropertiesUtil.class.getClassLoader().getResourceAsStream(filename);
            // A missing resource is not an error: the current properties, which may be empty, are
            // returned unchanged.
            if (inputStream == null) {
                return properties;
            }

            properties.load(inputStream);
            inputStream.close(); // 关闭文件输入流
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getPropertyValue(Properties pro ,String confName) {

        // For example, "pullInstanceName" first tries "ctg.mq.pullInstanceName", and an absent or
        // empty value there falls back to the bare key; a name that already starts with "ctg.mq"
        // is looked up only as given.
        if (!confName.startsWith("ctg.mq")) {
            String confNewVal = pro.getProperty("ctg.mq." + confName);
            if (confNewVal != null && !"".equals(confNewVal)) {
                return confNewVal;
            }
        }
        return pro.getProperty(confName);
    }

    public static void main(String[] args) {

        System.out.println(PropertiesUtil.readPropertiesFile(null).size());
        System.out.println(PropertiesUtil.getProperties());
        System.out.println(PropertiesUtil.getPropertyValue(PropertiesUtil.getProperties(),"pullInstanceName"));

    }


}
