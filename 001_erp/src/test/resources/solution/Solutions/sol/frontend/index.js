console.log('sol');
