void nukimas2_placeholder(void) {}
