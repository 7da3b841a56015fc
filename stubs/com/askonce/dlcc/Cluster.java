/*
 * Stand-in for the clusters the askOnce clustering library (com.askonce.dlcc, served by no package registry)
 * hands back: a label (the term its documents share; null for the documents left over), its documents and its
 * sub-clusters.
 */
package com.askonce.dlcc;

public class Cluster {
    private final String label;
    private final Document[] documents;
    private final Cluster[] subClusters;

    Cluster(String label, Document[] documents, Cluster[] subClusters) {
        this.label = label;
        this.documents = documents;
        this.subClusters = subClusters;
    }

    public String getLabel() {
        return label;
    }

    public Document[] getDocuments() {
        return documents;
    }

    public Cluster[] getSubClusters() {
        return subClusters;
    }
}
