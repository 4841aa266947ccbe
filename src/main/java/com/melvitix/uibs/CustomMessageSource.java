/*
 * Message source whose base names are the configured list followed by the custom list. The two
 * lists are combined once, after property injection, and handed to Spring's reloadable bundle
 * source.
 */
package com.melvitix.uibs;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * 多国语言消息源配置.
 */
public class CustomMessageSource  extends ReloadableResourceBundleMessageSource implements InitializingBean {
    
    /**
     * 消息源列表.
     */
    private String[] basenames;
    
    /**
     * 自定义消息源.
     */
    private String[] customBasenames;

    /* (non-Javadoc)
     * @see org.springframework.context.support.ReloadableResourceBundleMessageSource
     * #setBasenames(java.lang.String[])
     */
    public void setBasenames(String[] basenames) {
        // Only stored here; the parent does not see these names until afterPropertiesSet combines
        // them.
        this.basenames = basenames;
    }

    /**
     * 设置自定义消息源.
     * @param customBasenames
     */
    public void setCustomBasenames(String[] customBasenames) {
        this.customBasenames = customBasenames;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // Both arrays must be set before this runs, or it fails with NullPointerException. Spring
        // checks base names in order, so with {a} and {b, c} the result is {a, b, c}, and a key
        // present in both lists resolves from the standard one.
        String[] combinedNames = new String[basenames.length+customBasenames.length];
        System.arraycopy(basenames, 0, combinedNames, 0, basenames.length);
        System.arraycopy(customBasenames, 0, combinedNames, basenames.length, customBasenames.length);
        super.setBasenames(combinedNames);
    }
    
    
}
