/*
 * Stores the running instance in onCreate before the superclass runs, so getInstance returns null
 * until then.
 */
package at.norrador.capticket;

public final class CCTSApplication_
    extends CCTSApplication
{

    private static CCTSApplication INSTANCE_;

    public static CCTSApplication getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }

}
