/*
 * Stand-in for com.askonce.dlcc.ClusterManagerFactory of the askOnce clustering library, which no package
 * registry serves.
 */
package com.askonce.dlcc;

public class ClusterManagerFactory {
    /**
     * @param clusterThreshold the most clusters made
     * @param subClusterThreshold the most sub-clusters made in a cluster
     * @param range the most documents clustered (the first ones)
     */
    public static ClusterManager create(int clusterThreshold, int subClusterThreshold, int range) {
        return new ClusterManager(clusterThreshold, subClusterThreshold, range);
    }
}
