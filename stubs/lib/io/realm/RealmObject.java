// Stand-in for Realm's RealmObject (io.realm): the base class of every stored model. Realm's
// runtime is native Android code, so the stand-in Realm keeps plain copies of these objects.
package io.realm;

/**
 * Base class of the classes Realm stores. The stand-in store copies objects of any subclass field
 * by field, so a subclass needs a no-argument constructor.
 */
public abstract class RealmObject {
    /**
     * Unlike Realm's RealmObject, this stub has no instance methods such as isValid or
     * deleteFromRealm.
     */
    protected RealmObject() {
    }
}
