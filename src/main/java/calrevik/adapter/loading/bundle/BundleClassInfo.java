/*
 * Plain mutable record for one bundle class: raw bytes, defined Class, URLs, manifest,
 * certificates and modification time, starting null or -1.
 */
package calrevik.adapter.loading.bundle;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

class BundleClassInfo
{
 public long lastModified = -1;

 public byte[] data = null;

 public Class definedClass = null;

 public URL url = null;

 public URL codeBase = null;

 public Manifest manifest = null;

 public Certificate certificates[] = null;
}
