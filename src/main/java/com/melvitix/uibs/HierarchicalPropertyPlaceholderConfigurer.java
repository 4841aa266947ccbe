/*
 * Placeholder configurer that loads common properties from resources given by a
 * ResourceLocationResolver, overlays the locally configured properties merged by the Spring
 * parent, and then replaces the named entries with their decrypted values. Common resources are
 * read with this class's own copies of the persister, encoding and ignore-missing setting, which
 * the overriding setters keep in step with the parent. Decryption needs both field names and a
 * DecryptModule; without a module each named field is left unchanged and a notice goes to standard
 * error.
 */
package com.melvitix.uibs;

import com.melvitix.pe.security.DecryptModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

/**
 * 支持添加公共配置信息的部署参数信息配置.
 */
public class HierarchicalPropertyPlaceholderConfigurer extends
		PropertyPlaceholderConfigurer {
	
	/**
	 * 扩展名.
	 */
	private static String XML_FILE_EXTENSION = ".xml";
	
	/**
	 * 公共部署参数资源路径解析器.
	 */
	private ResourceLocationResolver commonResourceLocationResolver;
	
	 /**
	  * Copies of parent settings used when loading common resources; the overriding setters below
	  * write both.
	  */
	 private PropertiesPersister propertiesPersister = new DefaultPropertiesPersister();
	 private boolean ignoreResourceNotFound = false;
	 private String fileEncoding;
	 
	 /**
	  * 需要解密的属性名.
	  */
	 private String[] decryptFieldNames;
	 
     /**
      * 解密模块.
      */
     private DecryptModule decryptModule;
	
	/**
	 * {@inheritDoc}
	 */
	protected Properties mergeProperties() throws IOException {
		Properties commProp = loadCommonProperties();
		Properties customProp = super.mergeProperties();
		Enumeration keys = customProp.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Local values win over common ones; for example common db.url=a and local db.url=b
			// yields b.
			commProp.setProperty(key, customProp.getProperty(key));
		}	
		if(decryptFieldNames != null){
          for(int i=0;i<decryptFieldNames.length;i++){
              if(decryptModule != null){
                  // A named field absent from the merged properties passes null to the module.
                  String cipherText = commProp.getProperty(decryptFieldNames[i]);
                  String plainText = decryptModule.decrypt(decryptFieldNames[i],cipherText);
                  commProp.setProperty(decryptFieldNames[i], plainText);
              }else{
            	  System.err.println("pls_config_decrypt_module");
              }
          }
      }
		
		return commProp;
	}
	  /**
     * 添加公共配置.
     * @return
     * @throws IOException
     */
	private Properties loadCommonProperties() throws IOException {
		Properties props = new Properties();
		if (commonResourceLocationResolver == null) {
			return props;
		}
		
		Resource[] commonLocations = commonResourceLocationResolver.getLocations();
		if (commonLocations != null) {	
			for (int i = 0; i < commonLocations.length; i++) {
				Resource location = commonLocations[i];
				if (this.logger.isInfoEnabled()) {
					this.logger.info("Loading properties file from " + location);
				}
				InputStream is = null;
				try {
					is = location.getInputStream();
					// Files ending in .xml are read as XML properties, and others as plain
					// properties, through a reader when an encoding is set. Later resources
					// overwrite keys from earlier ones.
					if (location.getFilename().endsWith(XML_FILE_EXTENSION)) {
						this.propertiesPersister.loadFromXml(props, is);
					}
					else {
						if (this.fileEncoding != null) {
							this.propertiesPersister.load(props, new InputStreamReader(is, this.fileEncoding));
						}
						else {
							this.propertiesPersister.load(props, is);
						}
					}
				}
				catch (IOException ex) {
					// With ignoreResourceNotFound set, an unreadable resource is only logged and
					// skipped; otherwise the first failure aborts loading.
					if (this.ignoreResourceNotFound) {
						if (this.logger.isWarnEnabled()) {
							this.logger.warn("Could not load properties from " + location + ": " + ex.getMessage());
						}
					}
					else {
						throw ex;
					}
				}
				finally {
					if (is != null) {
						is.close();
					}
				}
			}
		}
		return props;
	}	
	@Override
	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
		super.setFileEncoding(fileEncoding);
	}
	@Override
	public void setIgnoreResourceNotFound(boolean ignoreResourceNotFound) {
		this.ignoreResourceNotFound = ignoreResourceNotFound;
		super.setIgnoreResourceNotFound(ignoreResourceNotFound);
	}
	@Override
	public void setPropertiesPersister(PropertiesPersister propertiesPersister) {
		this.propertiesPersister = propertiesPersister;
		super.setPropertiesPersister(propertiesPersister);
	}
	/**
	 * 注入公共资源路径解析器.
	 * @param commonResourceLocationResolver
	 */
	public void setCommonResourceLocationResolver(
			ResourceLocationResolver commonResourceLocationResolver) {
		this.commonResourceLocationResolver = commonResourceLocationResolver;
	}
	public void setDecryptFieldNames(String decryptFieldNames) {
        // Takes a comma-separated list, and blank input leaves the list unset. Only the whole
        // string is trimmed, so "a, b" yields "a" and " b".
        if (decryptFieldNames.trim().length() > 0) {
            this.decryptFieldNames = decryptFieldNames.trim().split(",");
        }
    }
    public void setDecryptModule(DecryptModule decryptModule) {
        this.decryptModule = decryptModule;
    }

}
