package fad.util;

/**
 * A bean that finishes its set-up once all its configured properties are set.
 */
public interface InitializingBean {
  void afterPropertiesSet();
}
