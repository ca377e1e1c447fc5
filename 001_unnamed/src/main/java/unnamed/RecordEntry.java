/*
 * Plain data holder: title, count, label, payload bytes, active flag, version and size, with an
 * empty constructor.
 */
package unnamed;

public class RecordEntry
{
    public String title = null;
    public int count = 0;
    public String label = null;
    public byte[] payload = null;
    private String key = null;
    public boolean active = false;
    public int version = 0;
    public int size = 0;

    public RecordEntry()
    {
    }
}
