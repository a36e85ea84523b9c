/*
 * Installs the IP-filtering broker filter around the given broker, passing it the enabled flag set
 * through setEnabled.
 */
package com.telnerex.messagequeue.plugin;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

public class CvIPAuthenticationPlugin implements BrokerPlugin {

    /**
     * Defaults to false, so filtering stays off unless the setter is called before installPlugin.
     */
    boolean enabled;

    /*
     * (non-Javadoc)
     * @see org.apache.activemq.broker.BrokerPlugin#installPlugin(org.apache.activemq.broker.Broker)
     */
    public Broker installPlugin(Broker broker) throws Exception {
        return new CvIPAuthenticationBroker(broker, enabled);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
