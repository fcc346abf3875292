package com.cyderel.common.lang;

/**
 *  Interface to provide cache key for an Object
 */
public interface CacheKeyAware<T> {

   /**
    * Generic T lets each implementing type choose its own key type.
    */
   public T getKey();
}
