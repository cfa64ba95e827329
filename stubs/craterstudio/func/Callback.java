// Stand-in for craterstudio.func.Callback, which no registry serves: only what this project calls.
package craterstudio.func;

public interface Callback<T> {
	void callback(T item);
}
