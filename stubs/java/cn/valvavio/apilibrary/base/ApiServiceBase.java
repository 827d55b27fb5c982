package cn.valvavio.apilibrary.base;

/**
 * Stand-in for the maker's api library: the common base of the Retrofit services.
 */
public interface ApiServiceBase {
}
