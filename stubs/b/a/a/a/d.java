package b.a.a.a;

import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Stand-in for greenDAO's identity-scope type (wraps de.greenrobot.dao.identityscope.IdentityScopeType).
 */
public enum d
{
    Session(IdentityScopeType.Session), None(IdentityScopeType.None);

    /** The greenDAO scope type to hand to AbstractDaoSession.getDaoConfig().initIdentityScope. */
    public final IdentityScopeType a;

    d(IdentityScopeType type)
    {
        a = type;
    }
}
